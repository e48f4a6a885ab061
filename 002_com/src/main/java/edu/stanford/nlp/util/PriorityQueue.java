package edu.stanford.nlp.util;

import java.util.List;
import java.util.Set;

/** An interface to a priority queue that is a {@link Set}, with a few
 *  additional methods.  Implementations are allowed to return null instead
 *  of throwing an exception in the case when a document or priority is
 *  not found, as per the Set contract.  However, this is discouraged.
 *  Indeed, exceptions are preferred, and implementations are recommended
 *  to also be subcontracted from {@link java.util.Queue}.
 *
 *  @param <E> The kind of objects this queue holds
 */
public interface PriorityQueue<E> extends Set<E> {

  /** Removes the element with the highest priority from the queue
   *  and returns it.
   */
  public E removeFirst();

  /** Returns (by peeking, not removing) the element with the highest
   *  priority in the queue.
   */
  public E getFirst();

  /** Gets the highest priority in the queue.
   */
  public double getPriority();

  /** Gets the priority of the input element.
   *
   *  @param e An Object being searched for.
   *  @return The priority of the given Object.
   */
  public double getPriority(E e);

  /** Adds an element to the PriorityQueue if it is not already present,
   *  thus maintaining the property that each key occurs at most once.
   *
   *  @param key A Object to be added to the queue
   *  @param priority The priority of the given Object
   *  @return Returns true if it is a new element, false if it is a revised priority
   */
  public boolean add(E key, double priority);

  /** Updates the priority of the input element.
   *
   *  @param key The Obejct whose priority will be changed
   *  @param newPriority The new priority of the given Object key
   *  @return Returns true if priority actually changed, false otherwise
   */
  public boolean changePriority(E key, double newPriority);

  /** Updates the priority of the input element, only if the
   *  new priority is higher than the old priority.  If the new
   *  priority is lower than the old priority, leaves the priority
   *  unchanged.  If the element is not present, does an add.
   *
   *  @param key The Obejct whose priority will be changed
   *  @param newPriority The new priority of the given Object key
   *  @return Returns true if the element was a new element, false if it was a revised priority
   */
  public boolean relaxPriority(E key, double newPriority);

  /** Returns the contents of the priority queue as
   *  a List ordered in decreasing order of priority.
   */
  public List<E> toSortedList();

  /** The queue as text, at most the given number of keys (the parser's Counters call it). */
  public String toString(int maxKeysToPrint);

}
