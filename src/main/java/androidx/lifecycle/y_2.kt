package androidx.lifecycle

/** Live data whose [n] sets the value at once, so observers see it before any later work. */
class y_2<T>(value: T) : MutableLiveData<T>(value) {
    fun n(value: T) = setValue(value)
}
