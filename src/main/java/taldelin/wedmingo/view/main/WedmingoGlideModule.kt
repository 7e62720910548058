package taldelin.wedmingo.view.main

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.storage.StorageReference
import java.io.InputStream

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp from it, in this
 * package. It lets Glide load Cloud Storage references.
 */
@GlideModule
class WedmingoGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(StorageReference::class.java, InputStream::class.java, FirebaseImageLoader.Factory())
    }

    // No Glide modules are declared in the manifest.
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
}
