package com.caldaza.vault.fragments

/**
 * Callback that does nothing.
 * **/
object WireUpNoOpAction : () -> Unit {

  /**
   * Being a singleton, it can be passed anywhere a callback is needed without allocating.
   */
  override fun invoke() { }

}
