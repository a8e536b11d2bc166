package Callbacks;

/**
 * Click callback carrying the clicked item and the action chosen on it.
 */
public interface onItemClickedListener {
    public void onClick(Object obj,int action);
}
