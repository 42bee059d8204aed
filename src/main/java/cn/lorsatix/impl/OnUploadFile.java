/*
 * Callback type with one method that hands a File to whatever implements it.
 */
package cn.lorsatix.impl;

import java.io.File;

public interface OnUploadFile {
	void onUpload(File file);
}
