package driven.common.util;

/** Helpers for code that catches Throwable. */
public class ThrowableUtil {

    /** Rethrows a VirtualMachineError (out of memory, stack overflow, ...); anything else returns. */
    public static void propagateIfVME(Throwable throwable) {
        if (throwable instanceof VirtualMachineError)
            throw (VirtualMachineError) throwable;
    }
}
