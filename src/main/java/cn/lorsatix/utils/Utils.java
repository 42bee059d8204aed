/*
 * Classifies a file name by the text after its last dot, compared without regard to case against a
 * fixed list of image, PDF and office suffixes.
 */
package cn.lorsatix.utils;

public class Utils {
	
	/**
	 * 判断是不是图片和office文件
	 * @param attachName
	 * @return
	 */
	public static boolean isImageAndOffice(String attachName){
		// With no dot, lastIndexOf gives -1 and the whole name becomes the suffix: report.Docx
		// gives DOCX and true, README gives false.
		boolean flag = false;
		//取文件后缀名
		String suffix = attachName.substring( attachName.lastIndexOf(".") + 1).toUpperCase();
		//判断是图片和office文件
		if (suffix.equals("BMP") || suffix.equals("PNG") || suffix.equals("JPEG") || suffix.equals("JPG")|| suffix.equals("PDF")
				|| suffix.equals("GIF") || suffix.equals("DOC") || suffix.equals("DOCX") || suffix.equals("XLS") || suffix.equals("XLSX")
				|| suffix.equals("PPT") || suffix.equals("PPTX")) {
			flag = true;
		}else {
			flag = false;
		}
		return flag;
	}
}
