package Callbacks;

/**
 * Click callback carrying the clicked item and its position.
 */
public interface onItemClickedListener {
    public void onClick(Object obj,int position);
}
