/*
 * Stand-in for the Baidu map SDK's MyLocationData: the device's position shown on the map, made
 * with its Builder (each setter returns the builder). No map is drawn, so it keeps nothing.
 */
package com.baidu.mapapi.map;

public class MyLocationData {
	MyLocationData() {
	}

	public static class Builder {
		public Builder latitude(double latitude) {
			return this;
		}

		public Builder longitude(double longitude) {
			return this;
		}

		public Builder accuracy(float accuracy) {
			return this;
		}

		public Builder direction(float direction) {
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData();
		}
	}
}
