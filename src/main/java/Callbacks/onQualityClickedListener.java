package Callbacks;

/**
 * Click callback carrying the clicked item, the position of the chosen quality and the action
 * chosen on it.
 */
public interface onQualityClickedListener {
    /**
     * obj arrives untyped, so each receiver casts it to its own item type.
     */
    public void onClick(Object obj,int position,int action);
}
