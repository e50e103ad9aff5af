/*
 * Immutable series metadata that is normalized when built. Text fields are trimmed and null
 * becomes empty, and lists become unmodifiable copies, with seasons and episodes nested inside the
 * series.
 */
package app.aldario.android.domain;

import java.util.Collections;
import java.util.List;

public record SeriesDetails(
        String name,
        String synopsis,
        String genre,
        String year,
        List<Season> seasons
) {
    public SeriesDetails {
        name = name == null ? "" : name.trim();
        synopsis = synopsis == null ? "" : synopsis.trim();
        genre = genre == null ? "" : genre.trim();
        year = year == null ? "" : year.trim();
        seasons = seasons == null ? Collections.emptyList() : List.copyOf(seasons);
    }

    public record Season(
            int number,
            String name,
            List<Episode> episodes
    ) {
        public Season {
            // A null or blank season name falls back to a label built from the number, so season 2
            // becomes "Temporada 2".
            name = name == null || name.isBlank() ? "Temporada " + number : name.trim();
            episodes = episodes == null ? Collections.emptyList() : List.copyOf(episodes);
        }
    }

    public record Episode(
            String id,
            int season,
            int number,
            String title,
            String extension
    ) {
        public Episode {
            id = id == null ? "" : id.trim();
            // A blank title falls back in the same way, so episode 5 becomes "Episodio 5".
            title = title == null || title.isBlank()
                    ? "Episodio " + number
                    : title.trim();
            extension = extension == null ? "" : extension.trim();
        }
    }
}
