/**
 * One processor register: its name as shown by r and u, and its value.
 */
class Register {
    public String name;
    public long value;

    /**
     * The value starts at 0 until it is set.
     */
    Register(String name_) {
        name = name_;
    }
}
