package com.tapsdk.tapad;

/** Whether an apk size text can be shown, e.g. "56.3MB" or "800 KB". */
public final class ByteSizeChecker {
    private ByteSizeChecker() {
    }

    public static boolean isValidSize(String text) {
        // One unit letter at most, in capitals: "56.3MB" and "12B" pass, "1,024 KB" and "5 mb" do
        // not.
        return text != null && text.trim().matches("\\d+(\\.\\d+)?\\s*[KMG]?B");
    }
}
