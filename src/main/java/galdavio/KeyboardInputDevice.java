/*
 * Turns typed keys into commands such as "a:KeyboardInputDevice" and hands each one to every
 * registered listener. keyTyped adds the character at the head of the key list and calls
 * sendCommand, which removes from the tail, so keys go out in the order they were typed. Separate
 * locks guard the key list and the listener list.
 */
package galdavio;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class KeyboardInputDevice implements KeyListener, InputDevice {
    
    private ReentrantLock kqLock;
    private LinkedList<String> keyQueue;
    private ReentrantLock receiverLock;
    private LinkedList<InputDeviceListener> receiverQueue;

    public KeyboardInputDevice() {
        kqLock = new ReentrantLock();
        keyQueue = new LinkedList<String>();
        receiverLock = new ReentrantLock();
        receiverQueue = new LinkedList<InputDeviceListener>();
    }
    
    @Override
    public void keyTyped(KeyEvent e) {
        kqLock.lock();
        keyQueue.addFirst(e.getKeyChar()+"");       // add key character to keyQueue
        kqLock.unlock();
        // Delivery runs on the calling thread and also drains keys queued by other callers.
        sendCommand();
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void addInputDeviceListener(InputDeviceListener receiver) {
        // Null is ignored; adding one listener twice makes it receive each command twice.
        if(receiver!=null){
            receiverLock.lock();
            receiverQueue.addLast(receiver);
            receiverLock.unlock();
        }
    }

    @Override
    public void sendCommand() {
        boolean noMoreKeys;
        String s=null;
        // Drains every queued key. Listeners run while kqLock and receiverLock are held, so
        // keyTyped and addInputDeviceListener on another thread wait until delivery finishes;
        // both locks are released even when a listener throws.
        do{
            kqLock.lock();
            receiverLock.lock();
            try {
                noMoreKeys = keyQueue.isEmpty();
                // On an empty queue nothing is sent and the loop ends.
                if(!noMoreKeys)
                    s = keyQueue.removeLast()+":"+this.getInputDeviceName();
                if(!noMoreKeys) 
                    for(InputDeviceListener cr: receiverQueue)
                    cr.receiveCommand(s);  
            } finally {
                receiverLock.unlock();
                kqLock.unlock();
            }
        }
        while(!noMoreKeys);
    }

    @Override
    public String getInputDeviceName() {
        // This name becomes the suffix after the colon in every command sent.
        return "KeyboardInputDevice";
    }
    
}
