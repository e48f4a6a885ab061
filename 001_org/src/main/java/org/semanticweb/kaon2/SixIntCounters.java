/*
 * Plain holder for six public int counters, all starting at zero; only subclasses or package code
 * can create one.
 */
package org.semanticweb.kaon2;

public class SixIntCounters {
    public int first;
    public int second;
    public int third;
    
    public int fourth;
    public int fifth;
    public int sixth;

    protected SixIntCounters() {
    }
}
