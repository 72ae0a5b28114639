package shillingworthwhile.electiontextbookarm.welrenia;

public final class padconcealsperthes {

    /** Fails with NullPointerException naming the parameter when its value is null. */
    public static void todayforestactually(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
