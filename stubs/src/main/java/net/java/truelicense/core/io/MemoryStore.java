// Stand-in for TrueLicense 2's net.java.truelicense.core.io.MemoryStore, which no Maven registry
// serves; it holds only what the server calls: a store of the key bytes in memory.
package net.java.truelicense.core.io;

public class MemoryStore {

    private byte[] data;

    public void data(byte[] data) {
        this.data = data;
    }
}
