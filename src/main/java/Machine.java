/* The Jsim-machine object consists of a LEG processor */

public class Machine {
    /* Note: For *this* program, there must be just *one* instance of the
       processor.  So we can statically declare its existence.  However,
       in general there could be many such aggregates in one simulation
       thus there would be one processor (etc) *for each instance* of the
       machine being simulated.
     */
    public static LEG m = new LEG();
}
