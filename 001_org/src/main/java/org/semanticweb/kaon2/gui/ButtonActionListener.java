/*
 * Forwards every action event from a button to the owning dialog panel's performAction, and
 * ignores the event's contents.
 */
package org.semanticweb.kaon2.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonActionListener implements ActionListener {

    final DialogPanel owner;

    ButtonActionListener( DialogPanel owner ) { this.owner = owner; }

    public void actionPerformed( ActionEvent event ) {
        this.owner.performAction();
    }
}
