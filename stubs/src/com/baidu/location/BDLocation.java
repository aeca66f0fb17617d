// Stand-in for the Baidu location SDK (not served by any registry): one position fix.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

public class BDLocation {
    private double latitude;
    private double longitude;
    private String city;
    private String district;
    private String street;
    private String streetNumber;
    private List<Poi> poiList = new ArrayList<>();

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getDistrict() { return district; }
    public void setDistrict(String district) { this.district = district; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getStreetNumber() { return streetNumber; }
    public void setStreetNumber(String streetNumber) { this.streetNumber = streetNumber; }
    public List<Poi> getPoiList() { return poiList; }
    public void setPoiList(List<Poi> poiList) { this.poiList = poiList; }
}
