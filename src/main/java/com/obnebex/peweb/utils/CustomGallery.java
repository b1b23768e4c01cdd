/*
 * Plain holder for one gallery entry: its storage path and a selection flag that starts as false.
 */
package com.obnebex.peweb.utils;

public class CustomGallery {

	public String sdcardPath;
	public boolean isSelected = false;

}
