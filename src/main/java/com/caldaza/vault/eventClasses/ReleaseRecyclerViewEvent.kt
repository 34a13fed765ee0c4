package com.caldaza.vault.eventClasses

/**
 * Posted by ObserverDeleteClickListener when the viewer closes after deleting its last item; Album
 * makes grid taps work again.
 */
class ReleaseRecyclerViewEvent
