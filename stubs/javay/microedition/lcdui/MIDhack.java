// Stand-in for the handset vendor's MIDlet base class that game.MainMidlet extends.
// It is not the game's code and no registry serves it: here it is a plain MIDlet.
package javay.microedition.lcdui;

public abstract class MIDhack extends javax.microedition.midlet.MIDlet {
}
