package com.wellebex.gmubase.network;

/**
 * 服务模块(servicegmu)使用的网关请求回调，与LightRequestCallback相同
 */
public interface IGMUServiceCallback extends LightRequestCallback {
}
