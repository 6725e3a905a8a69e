package cc.selnobex.kone

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// The owner is the file facade class of Main.kt, which Kotlin code cannot name directly.
internal object CopyTextRef :
    FunctionReferenceImpl(1, Class.forName("cc.selnobex.kone.MainKt"), "copyText", "copyText(Ljava/lang/String;)V", 1), Function1<String, Unit> {
    /**
     * Class.forName runs when this object initialises, so renaming Main.kt breaks it.
     */
    override operator fun invoke(p1: String) = copyText(p1)
}
