/*
 * Stand-in for iFlytek's speech SDK (com.iflytek.ui, outside code): the grammar upload dialog.
 * The app only declares a field of this type and never makes one.
 */
package com.iflytek.ui;

public class UploadDialog {
}
