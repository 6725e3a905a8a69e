package cc.selnobex.kone.ui

/** What the sign-in flow renders. */
data class SignInState(
    val page: String,
    val waiting: Boolean,
)
