/*
 * Lists the failure reasons. CallbackHelper sends each one's ordinal as its code, so inserting or
 * reordering entries shifts later codes; JSON_EXCEPTION, for example, is "7".
 */
package com.alretro.adb_bluetooth_plugin.bridge

//错误状态值
enum class ErrorStatus {
    NO_RESULT,                       // 请求不成功或无结果
    CLASS_NOT_FOUND_EXCEPTION,       // 相应的类在JVM中找不到
    ILLEGAL_ACCESS_EXCEPTION,        // 应用程序企图反射名称为类、字段、方法或构造函数的定义，
    INSTANTIATION_EXCEPTION,         // 应用程序企图使用反射来创建抽象类或接口的实例
    MALFORMED_URL_EXCEPTION,
    IO_EXCEPTION,
    INVALID_ACTION,
    JSON_EXCEPTION,
    ERROR,
    BLUETOOTH_DISABLE,
    BLUETOOTH_DISCONNECT,
    BLUETOOTH_NOT_SUPPORT
}
