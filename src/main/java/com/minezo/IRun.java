/*
 * Single-method callback receiving one result as a plain Object.
 */
package com.minezo;

public interface IRun {
    void run(Object result);
}
