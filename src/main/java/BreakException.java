class BreakException extends Exception {
    private long address;
    private String reason;
    
    /* Indicates an expected break point */
    BreakException(String reason, long address) {
        this.address = address;
        this.reason = reason;
    }
    
    /* Describe the program stop for the command prompt */
    public String toString() {
        String prefix = jsim.UserAddrLookup(address);
        if (!prefix.equals(""))
            prefix = " (" + prefix + ")";
        // The address is cast to int before formatting, so only its low 32 bits are shown; a
        // non-empty lookup result is appended in parentheses.
        return "*** " + reason + " at 0x" + Integer.toHexString((int) address) + prefix;
    }
}
