/*
 * Holds one user's feedback: numeric rating and friend-suggestion scores, a free-text suggestion,
 * and a map of liked features that the like* setters write and the isLike* checks read by key
 * presence.
 */
package taldelin.wedmingo.models

import com.google.firebase.database.Exclude

class Feedback {

    var rating: Int = 0

    var suggestFriend: Int = 0

    var standaloneDookdik: Boolean = false

    var suggest: String? = null

    var features: MutableMap<String, Any> = HashMap()

    /**
     * Excluded so Firebase mapping skips these derived checks, because the features map already
     * holds their state.
     */
    @Exclude
    fun isLikeDookdik(): Boolean {
        return "dookdik" in features
    }

    @Exclude
    fun isLikeBouquet(): Boolean {
        return "bouquet" in features
    }

    @Exclude
    fun isLikeVote(): Boolean {
        return "vote" in features
    }

    @Exclude
    fun isLikeGuestbook(): Boolean {
        return "guestbook" in features
    }

    fun likeDookdik(liked: Boolean) {
        setLikedFeatures("dookdik", liked)
    }

    fun likeBouquet(liked: Boolean) {
        setLikedFeatures("bouquet", liked)
    }

    fun likeVote(liked: Boolean) {
        setLikedFeatures("vote", liked)
    }

    fun likeGuestBook(liked: Boolean) {
        setLikedFeatures("guestbook", liked)
    }

    /**
     * Liked stores the key with true and unliked removes it, so likeVote(true) then
     * likeVote(false) leaves no "vote" key and isLikeVote() returns false.
     */
    private fun setLikedFeatures(feature: String, liked: Boolean) {
        if (liked) features[feature] = true
        else features.remove(feature)
    }
}
