package Callbacks;

/**
 * Click callback carrying the clicked item and two positions.
 */
public interface onItemClickedListener2 {
    public void onClick(Object obj,int position,int pos2);
}
