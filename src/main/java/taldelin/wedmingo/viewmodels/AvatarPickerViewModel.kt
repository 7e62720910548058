/*
 * Holds nothing beyond a logging tag; it has no state or behavior.
 */
package taldelin.wedmingo.viewmodels

import androidx.lifecycle.ViewModel

class AvatarPickerViewModel: ViewModel() {

    companion object {
        private val TAG = AvatarPickerViewModel::class.java.simpleName
    }
}
