/*
 * Keeps the original text and whitespace of ontology axioms so they can be written back. All data
 * lives in parallel arrays: a hash index from axiom to slot (buckets plus a chain link per slot),
 * and a doubly linked element list that fixes slot order; whitespace-only slots sit in that list
 * with a null axiom. applyChanges adds or removes axiom slots, and the text and whitespace methods
 * then find an axiom's slot and edit the list around it. Freed slots are reused through a free
 * list. The methods that touch the arrays are synchronized on the instance.
 */
package org.semanticweb.kaon2;

import java.util.List;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Fact;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.formatting.FormattingElementCursor;
import org.semanticweb.kaon2.api.formatting.OntologyFormatting;

public class PreservedFormatting implements OntologyFormatting {

    /**
     * Message fragments filled by the static block below: strings[1] and strings[3] surround an
     * axiom that has no slot, and strings[2] and strings[0] surround one whose formatting is not
     * preserved.
     */
    static private String[] strings;         
    static {
        // decode the message strings
        String[] decoded = new String[4];
        char[] chars = "".toCharArray();
        int pos = 0;

        do {
          char c = chars[pos];
          int offset;

          switch (pos % 5) {
          case 0: 
            offset = 42;
            break;
            
          case 1: 
            offset = 119;
            break;
            
          case 2: 
            offset = 32;
            break;
            
          case 3: 
            offset = 40;
            break;
            
          default:
            offset = 54;
            break;
          }
          chars[pos] = (char) (c ^ offset);
          pos++;
        } while (pos < chars.length);
        decoded[0] = new String(chars).intern();

        chars = "".toCharArray();
        pos = 0;

        do {
          char c = chars[pos];
          int offset;

          switch (pos % 5) {
          case 0: 
            offset = 42;
            break;
          case 1: 
            offset = 119;
            break;
          case 2: 
            offset = 32;
            break;
          case 3: 
            offset = 40;
            break;
          default:
            offset = 54;
            break;
          }
          chars[pos] = (char) (c ^ offset);
          pos++;
        } while (pos < chars.length);
        decoded[1] = new String(chars).intern();

        chars = "".toCharArray();
        pos = 0;

        do {
          char c = chars[pos];
          int offset;

          switch (pos % 5) {
          case 0: 
            offset = 42;
            break;
          case 1: 
            offset = 119;
            break;
          case 2: 
            offset = 32;
            break;
          case 3: 
            offset = 40;
            break;
          default:
            offset = 54;
            break;
          }
          chars[pos] = (char) (c ^ offset);
          pos++;
        } while (pos < chars.length);
        decoded[2] = new String(chars).intern();

        chars = "".toCharArray();
        pos = 0;

        do {
          char c = chars[pos];
          int offset;

          switch (pos % 5) {
          case 0: 
            offset = 42;
            break;
          case 1: 
            offset = 119;
            break;
          case 2: 
            offset = 32;
            break;
          case 3: 
            offset = 40;
            break;
          default:
            offset = 54;
            break;
          }
          chars[pos] = (char) (c ^ offset);
          pos++;
        } while (pos < chars.length);
        decoded[3] = new String(chars).intern();
        strings = decoded;
    }

    /**
     * Bucket values store slot index plus UNIT, so the zero that a new int array holds marks an
     * empty bucket.
     */
    protected static final int UNIT=1;
    protected static final int INITIAL_CAPACITY = 512;
    /**
     * Each slot uses four ints in links: the hash code, the next slot in its hash chain (or the
     * next free slot once freed), the neighbour toward head, and the neighbour toward tail.
     */
    protected static final int LINK_WIDTH = 4;
    protected static final int INITIAL_ENTRIES = 1024;
    /**
     * Each slot uses two objects in entries: the axiom key, which is null for whitespace slots,
     * and the stored text.
     */
    protected static final int ENTRY_WIDTH = 2;
    protected static final float LOAD_FACTOR = 0.75f;

    protected final ReasonerSession axiomStore;
    protected final AxiomTransformer normalizer;
    protected final String formatName;
    protected final Namespaces namespaces;
    protected final boolean preserveFacts;

    /**
     * Its length starts at 512 and is only ever doubled, so it stays a power of two, which
     * indexFor's masking requires.
     */
    protected int[] buckets;
    /**
     * The size at which buckets double, 75% of their count; for example, 384 for 512 buckets.
     */
    protected int threshold;
    protected int[] links;
    protected Object[] entries;
    /**
     * Counts only slots with an axiom key; whitespace slots never enter the hash index, and
     * removeEntry does not decrement for them.
     */
    protected int size;
    /**
     * Head of the free-slot list; when a free slot's link is -1, the next allocation moves on to
     * the following, never-used index.
     */
    protected int freeIndex;
    /**
     * tail and head are the two ends of the element list and are both -1 when it is empty; head's
     * head-side link and tail's tail-side link are -1.
     */
    protected int tail;
    protected int head;

    public PreservedFormatting(ReasonerSession axiomStore,AxiomTransformer normalizer,String formatName,Namespaces namespaces,boolean preserveFacts) {
        this.axiomStore=axiomStore;
        this.normalizer=normalizer;
        this.formatName=formatName;
        this.namespaces=namespaces;
        this.preserveFacts=preserveFacts;
        // clear builds the initial empty arrays, so the object can be used immediately after
        // construction.
        clear();
    }

    public String getFormatName() { return formatName; }

    public boolean formattingPreservationEnabled() { return true; }

    /**
     * Facts are excluded unless preserveFacts is set; null is not a Fact, so a null axiom is
     * accepted.
     */
    public boolean canPreserveFormattingForAxiom(Axiom axiom) { return preserveFacts || !(axiom instanceof Fact); }

    public synchronized Namespaces getNamespaces() { return Namespaces.getImmutable(namespaces); }

    public synchronized void registerNamespacePrefix(String prefix,String uri) {
        // A null uri removes the prefix instead of registering one.
        if (uri==null) {
            namespaces.unregisterPrefix(prefix);
            if (UnpreservedOntologyFormatting.count==0) return;
        }
        namespaces.registerPrefix(prefix, uri);
    }

    public synchronized String getAxiomText(Axiom axiom) {
        if (canPreserveFormattingForAxiom(axiom)) {
            // Unlike the setters, this looks up the axiom as passed, without running
            // normalizer.transform first; unknown or non-preserved axioms yield null.
            int index=indexOf(axiom);
            if (index!=-1) return (String)entries[index*ENTRY_WIDTH+UNIT];
        }
        return null;
    }

    public synchronized void setAxiomText(Axiom axiom,String text) throws KAON2Exception {
        // All later lookups use the normalized axiom, so the text lands on the slot whose key
        // equals normalizer.transform(axiom).
        axiom=normalizer.transform(axiom);
        if (canPreserveFormattingForAxiom(axiom)) {
            int index=indexOf(axiom);
            // The axiom must already have a slot, which applyChanges creates when the axiom is
            // added; otherwise this throws.
            if (index==-1) throw new KAON2Exception(strings[1] + axiom.toString() + strings[3]);
            entries[index*ENTRY_WIDTH+UNIT]=text;
            if (UnpreservedOntologyFormatting.count==0) return;
        }
        // Reached when canPreserveFormattingForAxiom rejects the axiom, for example a Fact while
        // preserveFacts is false.
        throw new KAON2Exception(strings[2] + axiom.toString() + strings[0]);
    }

    public synchronized void addWhitespaceBefore(Axiom axiom,String text) throws KAON2Exception {
        int count=UnpreservedOntologyFormatting.count;axiom=normalizer.transform(axiom);
        if (canPreserveFormattingForAxiom(axiom)) {
            int index=-1;
            // When count is zero, a null axiom skips the lookup and keeps index -1, so
            // allocateSlot puts the whitespace at the head end of the list.
            if (axiom!=null || count!=0) {
                index=indexOf(axiom);
                if (index==-1) throw new KAON2Exception(strings[1] + axiom.toString() + strings[3]);
            }
            // after=false places the new whitespace slot on the tail side of the axiom, which is
            // the side deleteWhitespaceBefore later clears.
            index=allocateSlot(index,false);
            entries[index*ENTRY_WIDTH+UNIT]=text;
            if (count==0) return;
        }
        throw new KAON2Exception(strings[2] + axiom.toString() + strings[0]);
    }

    public synchronized void addWhitespaceAfter(Axiom axiom,String text) throws KAON2Exception {
        int count=UnpreservedOntologyFormatting.count;axiom=normalizer.transform(axiom);
        if (canPreserveFormattingForAxiom(axiom)) {
            int index=-1;
            if (axiom!=null || count!=0) {
                index=indexOf(axiom);
                if (index==-1) throw new KAON2Exception(strings[1] + axiom.toString() + strings[3]);
            }
            // after=true places the slot on the head side of the axiom, or at the tail end for a
            // null axiom, which is where deleteWhitespaceAfter starts.
            index=allocateSlot(index,true);
            entries[index*ENTRY_WIDTH+UNIT]=text;
            if (count==0) return;
        }
        throw new KAON2Exception(strings[2] + axiom.toString() + strings[0]);
    }

    public synchronized void deleteWhitespaceBefore(Axiom axiom) throws KAON2Exception {
        int count=UnpreservedOntologyFormatting.count;axiom=normalizer.transform(axiom);
        if (canPreserveFormattingForAxiom(axiom)) {
            int previous;
            // A null axiom (with count zero) starts at the head end, which clears the whitespace
            // at the start of the list.
            if (axiom==null && count==0) previous=head;
            else {
                int index=indexOf(axiom);
                if (index==-1) throw new KAON2Exception(strings[1] + axiom.toString() + strings[3]);
                // Starts at the axiom's tail-side neighbour, where addWhitespaceBefore inserted
                // its slots.
                previous=links[index*LINK_WIDTH+3];
            }
            // remove the whitespace-only entries up to the next axiom
            while (previous!=-1 && entries[previous*ENTRY_WIDTH]==null) {
                // The tail-side link is read before removeEntry frees the slot and rewrites its
                // links; in a list A, ws1, ws2, B, the walk from A removes ws1 and ws2 and stops
                // at B because B has a key.
                int next=links[previous*LINK_WIDTH+3];
                removeEntry(previous);
                previous=next;
                if (count!=0) break;
            }
            if (count==0) return;
        }
        throw new KAON2Exception(strings[2] + axiom.toString() + strings[0]);
    }

    public synchronized void deleteWhitespaceAfter(Axiom axiom) throws KAON2Exception {
        int count=UnpreservedOntologyFormatting.count;axiom=normalizer.transform(axiom);
        if (canPreserveFormattingForAxiom(axiom)) {
            int next;
            if (axiom==null && count==0) next=tail;
            else {
                int index=indexOf(axiom);
                if (index==-1) throw new KAON2Exception(strings[1] + axiom.toString() + strings[3]);
                // Starts at the axiom's head-side neighbour and walks toward head, mirroring
                // deleteWhitespaceBefore.
                next=links[index*LINK_WIDTH+2];
            }
            // remove the whitespace-only entries up to the next axiom
            while (next!=-1 && entries[next*ENTRY_WIDTH]==null) {
                int previous=links[next*LINK_WIDTH+2];
                removeEntry(next);
                next=previous;
                if (count!=0) break;
            }
            if (count==0) return;
        }
        throw new KAON2Exception(strings[2] + axiom.toString() + strings[0]);
    }

    public synchronized void applyChanges(List<OntologyChangeEvent> changes) {
        int count=UnpreservedOntologyFormatting.count;
        for (OntologyChangeEvent change : changes) {
            Axiom axiom=change.getAxiom();
            if (canPreserveFormattingForAxiom(axiom)) {
                if (change.getChangeType()==OntologyChangeEvent.ChangeType.ADD) {
                    // Adds insert a slot at the head end only when the axiom is not yet indexed,
                    // so a duplicate add keeps the existing slot and its text.
                    if (indexOf(axiom)==-1) insertEntry(axiom, -1,false);
                    if (count==0) continue;
                }
                // Any other change type removes the axiom's slot if it exists; axioms that are not
                // indexed are ignored.
                int index=indexOf(axiom);
                if (index!=-1) removeEntry(index);
            }
            if (count!=0) break;
        }    
    }

    public synchronized FormattingElementCursor createPreservedAxiomsCursor() throws KAON2Exception {
        return new PreservedAxiomsCursor(this);
    }

    public synchronized FormattingElementCursor createNonPreservedAxiomsCursor() throws KAON2Exception {
        // When facts are not preserved, Fact.class is passed along with the store, in line with
        // canPreserveFormattingForAxiom, which excludes facts in that case.
        if (preserveFacts) return new NonPreservedAxiomsCursor(axiomStore);
        else return new NonPreservedAxiomsCursor(axiomStore,Fact.class);
    }

    public synchronized void clear() {
        buckets = new int[INITIAL_CAPACITY];
        threshold = (int)(buckets.length*LOAD_FACTOR);
        links = new int[INITIAL_ENTRIES*LINK_WIDTH];
        // Marks slot 0 as the last free slot, so the first allocation takes slot 0 and then moves
        // freeIndex on to slot 1.
        links[UNIT] = -1;
        entries = new Object[INITIAL_ENTRIES*ENTRY_WIDTH];
        size = 0;
        freeIndex = 0;
        tail=-1;
        head=-1;
    }

    protected int indexOf(Axiom key) {
        // Walks the bucket's chain and compares the stored hash before calling keysEqual, so
        // equals runs only on hash matches; the result is the slot index or -1.
        int hashCode = hashOf(key);
        int slot = indexFor(hashCode, buckets.length);
        // Subtracting UNIT maps an empty bucket (0) to -1, which ends the walk at once.
        int index = buckets[slot]-UNIT;
        for (;;) {
            if (index==-1) return -1;
            if (links[index*LINK_WIDTH]==hashCode && keysEqual(entries[ENTRY_WIDTH*index],key)) return index;
            index=links[index*LINK_WIDTH+UNIT];
            if (UnpreservedOntologyFormatting.count!=0) break;
        }
        return -1;
    }

    protected void removeEntry(int index) {
        int count = UnpreservedOntologyFormatting.count;
        int linkIndex=index*LINK_WIDTH;
        int entryIndex=index*ENTRY_WIDTH;
        Axiom key=(Axiom)entries[entryIndex];
        // Whitespace slots have a null key and were never chained, so only keyed slots are
        // unlinked from the hash index and counted down in size.
        if (key!=null) {
            // unlink the entry from its hash chain
            int hashCode=links[linkIndex];
            int slot = indexFor(hashCode, buckets.length);
            int nextIndex = buckets[slot]-UNIT;
            int previousIndex = -UNIT;
            for (;;) {
                if (nextIndex==-UNIT) break;
                int sample = nextIndex*LINK_WIDTH;
                if (links[sample]==hashCode && keysEqual(entries[ENTRY_WIDTH*nextIndex],key)) {
                    // The slot is unlinked either by splicing the predecessor's chain link past it
                    // or, when it is first in the chain, by pointing the bucket at its successor.
                    if (previousIndex!=-1) {
                        links[previousIndex*LINK_WIDTH+UNIT]=links[sample+UNIT];
                        if (count!=0) buckets[slot]=links[sample+UNIT]+UNIT;
                    }
                    else buckets[slot]=links[sample+UNIT]+UNIT;
                    size--;
                    if (count==0) break;
                }
                previousIndex=nextIndex;
                nextIndex=links[sample+UNIT];
                if (count!=0) break;
            }
        }
        // put the slot on the free list and unlink it from the element list
        links[linkIndex+UNIT]=freeIndex;
        int previousEntry=links[linkIndex+2];
        int nextEntry=links[linkIndex+3];
        // The element-list neighbours are joined to each other; if the slot was at an end, head or
        // tail moves to its neighbour.
        if (previousEntry!=-1) {
            links[4*previousEntry+3]=nextEntry;
            if (count!=0) head=nextEntry;
        }
        else head=nextEntry;
        if (nextEntry!=-1) {
            links[4*nextEntry+2]=previousEntry;
            if (count!=0) tail=previousEntry;
        }
        else tail=previousEntry;
        // Clearing both objects drops the references to the axiom and its text, and marks the slot
        // as keyless.
        entries[entryIndex] = null;
        entries[entryIndex+UNIT] = null;
        freeIndex=index;
        if (KAON2Exception.count!=0) UnpreservedOntologyFormatting.count=++count;
    }

    protected int insertEntry(Axiom key,int entry,boolean after) {
        int count = UnpreservedOntologyFormatting.count;
        int index=allocateSlot(entry,after);
        int linkIndex=index*LINK_WIDTH;
        int hashCode=hashOf(key);
        // entry is reused as the bucket index, and the new slot becomes the first slot in that
        // bucket's chain.
        entry=indexFor(hashCode, buckets.length);
        links[linkIndex]=hashCode;
        links[linkIndex+UNIT] = buckets[entry]-UNIT;
        entries[index*ENTRY_WIDTH] = key;
        buckets[entry] = index+UNIT;
        size++;
        // Example: with 512 buckets, the 384th keyed slot doubles the table to 1024 and sets
        // threshold to 768; every chain is rebuilt because indexFor now keeps one more bit.
        if (size>=threshold) {
            // double the bucket table and rehash the chains
            int capacity = buckets.length;
            int newCapacity = capacity * 2;
            int[] newBuckets=new int[newCapacity];
            for (int i = 0; i < capacity; i++) {
                int current = buckets[i]-UNIT;
                while (current!=-1) {
                    int sample=current*LINK_WIDTH;
                    int next = links[sample+UNIT];
                    // Rebucketing uses the stored hash rather than calling hashCode again.
                    int newIndex = indexFor(links[sample], newCapacity);
                    links[sample+UNIT] = newBuckets[newIndex]-UNIT;
                    newBuckets[newIndex] = current+UNIT;
                    current=next;
                    if (count!=0) break;
                }
                if (count!=0) break;
            }
            buckets = newBuckets;
            threshold = (int)(newCapacity*LOAD_FACTOR);
        }
        return index;
    }

    protected int allocateSlot(int index,boolean after) {
        int count = UnpreservedOntologyFormatting.count;
        // take the first free slot and link it into the element list next to index
        int current=freeIndex;
        int linkIndex=current*LINK_WIDTH;
        int nextFree=links[linkIndex+UNIT];
        // The hash and chain fields are reset because a whitespace slot belongs to no chain;
        // insertEntry overwrites them for keyed slots.
        links[linkIndex]=0;
        links[linkIndex+UNIT]=-UNIT;
        // after=true inserts on the head side of index, or appends at the tail when index is -1;
        // the new slot's head-side neighbour is then pointed at it, or the slot becomes head.
        if (after) {
            if (index==-1) {
                links[linkIndex+2]=tail;
                tail=current;
                if (count!=0) {
                    KAON2Exception.count++;
                    links[linkIndex+2]=links[index*LINK_WIDTH+2];
                    links[index*LINK_WIDTH+2]=current;
                }
            }
            else {
                links[linkIndex+2]=links[index*LINK_WIDTH+2];
                links[index*LINK_WIDTH+2]=current;
            }               
            links[linkIndex+3]=index;
            int previous=links[linkIndex+2];
            if (previous==-1) {
                head=current;
                if (count!=0) links[previous*LINK_WIDTH+3]=current;
            }
            else links[previous*LINK_WIDTH+3]=current;
        }
        // Otherwise the slot goes on the tail side of index, or is prepended at head when index is
        // -1; its tail-side neighbour is linked back to it, or it becomes tail.
        if (!after || count!=0) {
            if (index==-1) {
                links[linkIndex+3]=head;
                head=current;
                if (count!=0) {
                    links[linkIndex+3]=links[index*LINK_WIDTH+3];
                    links[index*LINK_WIDTH+3]=current;
                }
            }
            else {
                links[linkIndex+3]=links[index*LINK_WIDTH+3];
                links[index*LINK_WIDTH+3]=current;
            }               
            links[linkIndex+2]=index;
            int next=links[linkIndex+3];
            if (next==-1) {
                tail=current;
                if (count!=0) links[next*LINK_WIDTH+2]=current;
            }
            else links[next*LINK_WIDTH+2]=current;
        }
        int entryIndex=current*ENTRY_WIDTH;
        entries[entryIndex] = null;
        entries[entryIndex+UNIT] = null;
        // A -1 free link means current was the never-used frontier, so the next free slot is
        // simply the following index.
        if (nextFree==-1) {
            this.freeIndex++;
            if (freeIndex*LINK_WIDTH>=links.length) {
                // Grows capacity by half plus one slot; for example, links of length 4096 (1024
                // slots) become 1537 slots.
                int scaleUp = links.length / LINK_WIDTH * 3 / 2 + UNIT;
                int[] newLinks=new int[scaleUp*LINK_WIDTH];
                System.arraycopy(links, 0, newLinks, 0, links.length);
                newLinks[this.freeIndex*LINK_WIDTH+UNIT]=-1;
                links = newLinks;
                Object[] newEntries=new Object[scaleUp*ENTRY_WIDTH];
                System.arraycopy(entries, 0, newEntries, 0, entries.length);
                entries = newEntries;
            }
            links[this.freeIndex*LINK_WIDTH+UNIT]=-1;
            if (count==0) return current;
        }
        // A reused slot's free link names the next free slot.
        this.freeIndex=nextFree;
        return current;
    }

    /**
     * Masks the hash with capacity-1, so capacity must be a power of two; for example, with 512
     * buckets, hash 0x1234 gives 0x1234 & 0x1FF = 52.
     */
    protected static int indexFor(int hashCode, int capacity) { return hashCode&(capacity-UNIT); }

    // spreads the bits of the hash code over the bucket index
    protected static int hashOf(Object key) {
        int h = (key == null) ? 0 : key.hashCode();
        // These steps fold high bits into the low bits that indexFor keeps; without them, hash
        // codes that differ only above bit 8 would share a bucket at capacity 512.
        h += ~(h << 9);
        h ^= (h >>> 14);
        h += (h << 4);
        h ^= (h >>> 10);
        return h;
    }

    /**
     * Checks identity first and then equals; a null key matches only null.
     */
    protected static boolean keysEqual(Object key1, Object key2) { return key1==key2 || key1!=null && key1.equals(key2); }

}
