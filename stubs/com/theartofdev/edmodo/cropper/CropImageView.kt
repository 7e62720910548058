// Stand-in for Android-Image-Cropper's CropImageView (not served here): the app uses only its
// Guidelines option, which the stand-in's crop screen has no window to draw.
package com.theartofdev.edmodo.cropper

class CropImageView private constructor() {
    enum class Guidelines { ON }
}
