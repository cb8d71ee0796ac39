/**
 * Describes one keyboard register. Reads pass the type to the Keyboard so it picks which byte to
 * return, and they run under this object's lock.
 */
class kRegister {
    public String name;
    public int    port;
    public int    int_type;
    public int    type;              
    public Keyboard theKeyboard;

    kRegister(String name_, int port_, int int_type_, int type_, Keyboard theKeyboard_) {
	name     = name_;
	port     = port_;
	int_type = int_type_;
	type     = type_;
	theKeyboard = theKeyboard_;
    }

    synchronized byte getValue() {
	return theKeyboard.getValue(type);
    }

}
