/* Stand-in for the ARIA library's native part libAriaJava: empty, so that
   System.loadLibrary("AriaJava") finds a library. The robot and joystick
   stand-ins are the Java classes in stubs/com/mobilerobots/Aria/. */
