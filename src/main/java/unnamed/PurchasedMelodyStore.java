/*
 * Keeps purchased melodies keyed by id in insertion order, rebuilt whole by setMelodies.
 */
package unnamed;

import com.melnerel.android.rbt.data.model.PurchasedMelody;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's purchased melodies by id, in the order the server listed them.
 */
public class PurchasedMelodyStore {
    private final Map<String, PurchasedMelodyDetailed> melodyMap = new LinkedHashMap<>();

    /**
     * Returns the live map, so a caller's changes alter the store directly.
     */
    public Map<String, PurchasedMelodyDetailed> getMelodyMap() {
        return melodyMap;
    }

    public void setMelodies(List<PurchasedMelody> melodies) {
        // Clearing first drops every old entry along with any contacts and groups attached to it;
        // new entries start with empty lists.
        melodyMap.clear();
        for (PurchasedMelody melody : melodies) {
            PurchasedMelodyDetailed detailed = new PurchasedMelodyDetailed();
            detailed.id = melody.id;
            detailed.title = melody.title;
            detailed.artist = melody.artist;
            detailed.music_url = melody.music_url;
            detailed.categoryId = melody.categoryId;
            detailed.categoryName = melody.categoryName;
            // A repeated id overwrites the earlier entry but keeps its first position in the
            // order.
            melodyMap.put(detailed.id, detailed);
        }
    }
}
