/*
 * Stand-in for the Baidu map SDK's OverlayOptions: what BaiduMap.addOverlay takes. Only
 * MarkerOptions extends it here.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
