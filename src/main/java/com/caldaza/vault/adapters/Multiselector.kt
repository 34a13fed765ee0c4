/*
 * Tracks a selected flag per item in a staggered grid and mirrors it on each item's checked and
 * unchecked icons, reporting changes to an optional toolbar listener. Callers change selection one
 * item at a time through setSelected, or by range through selectData, unselectData and
 * flipSelection. A drag select first calls cacheSelection to mark a span, and flipSelection then
 * acts on those marks. The working list and the cache are shallow copies of the constructor list,
 * so all three hold the same SelectionState objects. Icons change only for positions whose views
 * the layout manager currently holds.
 */
package com.caldaza.vault.adapters

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.caldaza.vault.R
import java.io.Serializable

class Multiselector(data : ArrayList<SelectionState>, layoutManager : StaggeredGridLayoutManager) : Serializable{

    /**
     * Per-item state; wasInLastSelection and lastSelection are the marks that cacheSelection sets
     * and flipSelection reads.
     */
    data class SelectionState(var isSelected : Boolean = false,
                              var wasInLastSelection: Boolean = false,
                              var lastSelection: Boolean = false,
                                // If you don't want to show the image as selectable even though it is
                              var uiSelectable: Boolean = true);


    /**
     * Every method has an empty default, so an implementer overrides only the callbacks it needs.
     */
    interface ToolbarManager{
        fun setToolbarInSelectMode(){}
        fun setToolbarInNormalMode(){}
        fun updateNumberOfItemsSelected(numberSelected: Int){}
    }

    var toolbarManager : ToolbarManager? = null;
    var layoutManager = layoutManager;
    private var data = data;
    /**
     * ArrayList copies the list but not its elements, so flag changes made here also show through
     * data and the cache.
     */
    private var selectionState = ArrayList(data); // This is the current selection
    private var cachedSelectionState = ArrayList(data); // This is the selection at the beginning of the drag select
    /**
     *
     *  True if it is in select mode
     */
    var inSelectMode = false;

    private var selectionMovingDown : Boolean? = null;

    fun getElementState(position: Int) : Boolean{
        return selectionState[position].isSelected;
    }
    fun isSelected(position: Int): Boolean{
        return selectionState[position].isSelected;
    }

    /**
     * Counts only items that are both selected and uiSelectable, whereas getSelectedIndexes
     * ignores uiSelectable.
     */
    fun getNrSelected() : Int{
        return selectionState.filter { it.isSelected && it.uiSelectable }.size;
    }


    fun setSelected(position: Int, isSelected: Boolean){

        // Icons, select mode and the cache change only when the state really changes, but the
        // count is reported either way.
        if(selectionState[position].isSelected != isSelected){
            selectionState[position].isSelected = isSelected;

            if(isSelected){
                layoutManager?.findViewByPosition(position)?.findViewById<ImageView>(R.id.imageChecked)?.visibility = View.VISIBLE;
                layoutManager?.findViewByPosition(position)?.findViewById<ImageView>(R.id.imageUnchecked)?.visibility = View.INVISIBLE;

                // The first selection switches the grid and the toolbar into select mode.
                if(!inSelectMode){
                    putUiInSelectMode();
                }
            }
            else{
                layoutManager?.findViewByPosition(position)?.findViewById<ImageView>(R.id.imageChecked)?.visibility = View.INVISIBLE;
                layoutManager?.findViewByPosition(position)?.findViewById<ImageView>(R.id.imageUnchecked)?.visibility = View.VISIBLE;
            }

            // Drops this item's drag marks, so a later flipSelection leaves this manual choice
            // alone.
            if(cachedSelectionState.size > 0){
                removeItemFromCache(position);
            }
        }
        updateSelectedCount();
    }

    fun removeItemFromCache(position: Int){

            cachedSelectionState[position].wasInLastSelection = false;
            selectionState[position].lastSelection = selectionState[position].isSelected;
    }

    fun toggleCircles(displayCircles: Boolean){
        // The range runs from the first span's first visible position to the last span's last
        // visible position.
        var firstVisiblePosition = layoutManager.findFirstVisibleItemPositions(IntArray(layoutManager.spanCount))[0];
        val lastVisiblePosition = layoutManager.findLastVisibleItemPositions(IntArray(layoutManager.spanCount))[layoutManager.spanCount-1];

        while(firstVisiblePosition <= lastVisiblePosition + 1){
            layoutManager.findViewByPosition(firstVisiblePosition)?.findViewById<ImageView>(R.id.imageUnchecked)?.visibility = if(displayCircles) View.VISIBLE else View.INVISIBLE;
            firstVisiblePosition++;
        }
    }

    fun cacheSelection(){

        cachedSelectionState = ArrayList(selectionState);
        // The marks of an earlier selection are dropped, so flipSelection sees only this one.
        cachedSelectionState.forEach { it.wasInLastSelection = false; };

        val firstSelectedElement = cachedSelectionState.indexOfFirst { it.isSelected };
        val lastUnselectedElement = cachedSelectionState.indexOfLast { !it.isSelected };


        // Marks the span from the first selected item to the last unselected item and records each
        // item's state. Example: states F,T,F,T,F give the span 1..4 with lastSelection T,F,T,F.
        if(firstSelectedElement != -1 && lastUnselectedElement != -1 && firstSelectedElement <= lastUnselectedElement){
            for(i in firstSelectedElement..lastUnselectedElement){
                cachedSelectionState[i].wasInLastSelection = true;
                cachedSelectionState[i].lastSelection = selectionState[i].isSelected;
            }
        }

        selectionMovingDown = null;
    }

    fun flipSelection(startPosition: Int, endPosition: Int){

        // A reversed range changes nothing and only reports the count.
        if(startPosition <= endPosition){
            for(i in startPosition..endPosition){ // For each item in the range
                val dataState = selectionState[i];
                val cache = cachedSelectionState[i];
                // Only marked items change, and only those that were selected at cache time are
                // toggled. In the example above, flipSelection(0,3) skips 0, turns 1 and 3 off and
                // leaves 2 as it is.
                if(cache.wasInLastSelection){
                    dataState.isSelected = if(cachedSelectionState[i].lastSelection) !dataState.isSelected else dataState.isSelected;

                    layoutManager?.findViewByPosition(i)?.findViewById<ImageView>(R.id.imageChecked)?.visibility = if(dataState.isSelected) View.VISIBLE else View.INVISIBLE;
                    layoutManager?.findViewByPosition(i)?.findViewById<ImageView>(R.id.imageUnchecked)?.visibility = if(dataState.isSelected) View.INVISIBLE else View.VISIBLE;
                }
            }
        }
        updateSelectedCount();
    }

    /**
     * Selects every item in the inclusive range and skips items that are already selected. Unlike
     * setSelected, it does not enter select mode.
     */
    fun selectData(startPosition: Int, endPosition: Int){
        for(i in startPosition..endPosition){
            val dataState = selectionState[i];
            if(!dataState.isSelected) {
                dataState.isSelected = true;

                layoutManager?.findViewByPosition(i)?.findViewById<ImageView>(R.id.imageChecked)?.visibility = View.VISIBLE;
                layoutManager?.findViewByPosition(i)?.findViewById<ImageView>(R.id.imageUnchecked)?.visibility = View.INVISIBLE;
            }
        }
        updateSelectedCount();
    }
    fun unselectData(startPosition: Int, endPosition: Int){
        for(i in startPosition..endPosition) {
            val dataState = selectionState[i];
            if (dataState.isSelected) {
                dataState.isSelected = false;

                layoutManager?.findViewByPosition(i)?.findViewById<ImageView>(R.id.imageChecked)?.visibility = View.INVISIBLE;
                layoutManager?.findViewByPosition(i)?.findViewById<ImageView>(R.id.imageUnchecked)?.visibility = View.VISIBLE;
            }
        }
        updateSelectedCount();
    }

    /**
     * Unselects every item, hides both icons on laid-out views and leaves select mode.
     */
    fun clearSelection(){
        selectionState.forEach { it.isSelected = false; };
        toolbarManager?.updateNumberOfItemsSelected(0);
        toolbarManager?.setToolbarInNormalMode();
        clearSelectionUi();
        inSelectMode = false;
    }

    /**
     * Unselects everything but stays in select mode, so the empty circles stay visible.
     */
    fun semiClearSelection(){
        selectionState.forEach { it.isSelected = false; };
       toolbarManager?.updateNumberOfItemsSelected(0);
        semiclearSelectionUi()
    }

    fun semiclearSelectionUi(){
        for(i in 0.. (selectionState.size + 1)){
            layoutManager?.findViewByPosition(i)?.findViewById<ImageView>(R.id.imageChecked)?.visibility = View.INVISIBLE;
            layoutManager?.findViewByPosition(i)?.findViewById<ImageView>(R.id.imageUnchecked)?.visibility = View.VISIBLE;
        }
    }

    fun clearSelectionUi(){
        for(i in 0.. (selectionState.size + 1)){
            layoutManager?.findViewByPosition(i)?.findViewById<ImageView>(R.id.imageUnchecked)?.visibility = View.INVISIBLE;
            layoutManager?.findViewByPosition(i)?.findViewById<ImageView>(R.id.imageChecked)?.visibility = View.INVISIBLE;
        }
    }

    fun getSelectedIndexes() : ArrayList<Int>{
        val returnList = ArrayList<Int>();

        for(i in 0..selectionState.size - 1){
            if(selectionState[i].isSelected) returnList.add(i);
        }
        return returnList;
    }

    /**
     * Sends the count from getNrSelected to the toolbar, if one is set.
     */
    fun updateSelectedCount(){
        toolbarManager?.updateNumberOfItemsSelected(getNrSelected());
    }




    /**
     * Shows the empty circles on visible items, then sets the flag and tells the toolbar.
     */
    fun putUiInSelectMode(){
        toggleCircles(true);
        inSelectMode = true;
        toolbarManager?.setToolbarInSelectMode();
    }
}
