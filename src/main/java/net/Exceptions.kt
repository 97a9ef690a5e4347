/*
 * Three exceptions used by the network code; two carry a fixed message text and
 * ConnectionException carries none.
 */
package net

class ConnectionException : Exception()

class PacketTimeoutException : Exception("Нет ответа от сервера")

class CancelException : Exception("Ожидание ответа отменено")
