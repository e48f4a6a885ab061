/*
 * Mutable singly linked node holding a ListEntry with a position and a length, chained through
 * next.
 */
package org.semanticweb.kaon2;

final class ListNode {
    ListEntry payload;
    int position;
    int length;
    ListNode next;
}
