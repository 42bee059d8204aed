/*
 * Stand-in for the Baidu map SDK's MapPoi: a point of interest tapped on the map. Nothing draws
 * points of interest here, so none is ever made.
 */
package com.baidu.mapapi.map;

public class MapPoi {
}
