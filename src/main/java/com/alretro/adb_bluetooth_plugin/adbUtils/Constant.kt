package com.alretro.adb_bluetooth_plugin.adbUtils

import a.a.a.b_2

/**
 * Protocol bytes shared by the device classes. Command ids are chosen so that the byte the module
 * echoes reads back as the caller's commandId: as a number (first generation, autosensing) and as
 * hex text (second generation control results).
 */
object Constant {
    //一代模块上行帧头
    val appTag: ByteArray = byteArrayOf(0x26, 0x26)

    //控制指令 1寻车 2开关锁 3开关电 4座桶 16后备箱
    const val commandCarSearch: Byte = 0x01
    const val commandCarLock: Byte = 0x02
    const val commandCarPower: Byte = 0x03
    const val commandSeatLock: Byte = 0x04
    /**
     * 0x16, not 16: read back as hex text, the echoed byte gives "16".
     */
    const val commandBootLock: Byte = 0x16

    //应用层消息类型
    const val command: Byte = 0x01
    const val dataQuery: Byte = 0x03

    //车辆状态查询指令
    val commandInquireStatus: Byte = b_2.c

    //感应方向与感应开关
    const val direction1: Byte = 0x01
    const val direction2: Byte = 0x02
    const val direction3: Byte = 0x03
    const val direction4: Byte = 0x04
    const val openautoSensing: Byte = 0x05

    //二代固定密钥
    val aesKey: ByteArray = b_2.l
    val aesIv: ByteArray = b_2.m
}
