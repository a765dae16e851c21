// Stand-in for the installer's file utility: creates the missing parent folders of a file.
package com.mathworks.instutil;

import java.io.File;

public class FileIO {

    public FileIO(FilePermissionsUtil filePermissionsUtil) {
    }

    public void createParentIfNecessary(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
