/**
 * Pairs a name with a bit mask held as a long.
 */
class Flag {
    public String name;
    public long mask;

    Flag(String s, long m) {
        name = s;
        mask = m;
    }
}
