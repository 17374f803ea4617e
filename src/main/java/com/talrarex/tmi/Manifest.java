/*
 * Holds Android permission names as string constants in a nested permission class.
 */
package com.talrarex.tmi;

public final class Manifest {
    public static final class permission {
        /**
         * 访问存储上的文件格式化文件系统
         */
        public static final String MOUNT_UNMOUNT_FILESYSTEMS="android.permission.MOUNT_UNMOUNT_FILESYSTEMS";
        public static final String WRITE_EXTERNAL_STORAGE="android.permission.WRITE_EXTERNAL_STORAGE";
    }
}
