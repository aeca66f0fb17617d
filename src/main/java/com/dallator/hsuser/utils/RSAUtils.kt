package com.dallator.hsuser.utils

import android.util.Base64
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.KeyFactory
import java.security.spec.RSAPublicKeySpec
import javax.crypto.Cipher

/**
 * RSA加密解密
 */
object RSAUtils {

    // 密钥长度 2048 bit
    private var keySize=2048

    /**
     * 生成公钥和私钥
     */
    fun generateKeyPair(): KeyPair? {
        try {
            val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
           // The key size comes from keySize, 2048 bits, so a block is 256 bytes and any
           // ciphertext from these keys is 256 bytes long.
           keyPairGenerator.initialize(keySize, SecureRandom())
            return keyPairGenerator.generateKeyPair()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * @param publicKey 公钥
     * @param data      需要加密的数据
     */
    fun encrypt(publicKey: PublicKey, data: ByteArray): ByteArray? {
        try {
            // PKCS#1 v1.5 padding takes 11 bytes, so with a 1024-bit key at most 117 bytes of
            // input fit; longer data makes doFinal throw, and null is returned.
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            return cipher.doFinal(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * @param publicKey 公钥
     * @param text     需要加密的数据
     * @return Base64 编码的密文
     */
    fun encrypt(publicKey: PublicKey, text: String): String? {
        // toByteArray() uses UTF-8, so the 117-byte limit counts encoded bytes: 39 three-byte CJK
        // characters are the most that fit.
        val encrypt_data = encrypt(publicKey, text.toByteArray())
        return if (encrypt_data != null) {
            Base64.encodeToString(encrypt_data, Base64.NO_WRAP)
        } else null
    }


    /**
     * @param privateKey 密钥
     * @param raw        已经加密的数据
     */
    fun decrypt(privateKey: PrivateKey, raw: ByteArray): ByteArray? {
        // Every failure, whether a wrong key, bad padding or a bad length, is logged and returns
        // null.
        var decryptData: ByteArray? = null
        try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            decryptData = cipher.doFinal(raw)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return decryptData
    }

    /**
     * @param privateKey 密钥
     * @param text       已经加密的数据
     */
    fun decrypt(privateKey: PrivateKey, text: String): String? {
        // An input that is not valid Base64 makes decode throw IllegalArgumentException here,
        // outside the catch in the byte overload, so it reaches the caller.
        val inputData = Base64.decode(text, Base64.DEFAULT)
        val decrypt_data = decrypt(privateKey, inputData)// 解密
        if (decrypt_data != null) {
            // String(ByteArray) decodes as UTF-8, matching the encoding used by encrypt.
            return String(decrypt_data)
        }
        return null
    }


    /**
     * 由 Base64 编码的模数和指数生成公钥
     */
    fun getPublicKey(modulus: String?, exponent: String?): PublicKey? {
        try {
            // BigInteger(ByteArray) reads two's complement big-endian; a modulus whose top byte is
            // 0x80 or higher needs a leading zero byte, or it turns negative and generatePublic
            // fails, giving null.
            val m = BigInteger(Base64.decode(modulus, Base64.DEFAULT))// 系数
            val e = BigInteger(Base64.decode(exponent, Base64.DEFAULT))
            val keyFactory = KeyFactory.getInstance("RSA")
            val keySpec = RSAPublicKeySpec(m, e)
            return keyFactory.generatePublic(keySpec)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }


}
