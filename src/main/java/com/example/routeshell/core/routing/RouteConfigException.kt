package com.example.routeshell.core.routing

/**
 * Config source 응답을 사용할 수 없을 때 던지는 exception.
 */
class RouteConfigException(message: String) : IllegalArgumentException(message)
