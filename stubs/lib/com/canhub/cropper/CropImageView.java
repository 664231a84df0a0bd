// Stand-in for the image cropper's com.canhub.cropper.CropImageView (its old API is not served here): only the
// guideline setting the app passes.
package com.canhub.cropper;

/**
 * Unlike the library's CropImageView, this is no View; it holds only the enum.
 */
public class CropImageView {

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }
}
