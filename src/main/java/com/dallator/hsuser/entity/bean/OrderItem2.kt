package com.dallator.hsuser.entity.bean

/**
 * Has no members.
 */
class OrderItem2
