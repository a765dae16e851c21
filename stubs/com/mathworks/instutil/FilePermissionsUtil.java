// Stand-in for the installer's file permissions utility: FileIO takes one, and nothing is called on it.
package com.mathworks.instutil;

public class FilePermissionsUtil {
}
