/*
 * Value object pairing a Candidate2 with an optional generation number, exposed through
 * Generational; equality and hashing use both fields.
 */
package app.core;

public final class Candidate implements Generational {
    public final Candidate2 candidate;
    public final Integer generation;

    public Candidate(Candidate2 candidate, Integer generation) {
        this.candidate = candidate;
        this.generation = generation;
    }

    @Override
    public final Integer getGeneration() {
        return this.generation;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Candidate)) {
            return false;
        }
        Candidate candidate = (Candidate) obj;
        if (!MediaUtil.objectsEqual(this.candidate, candidate.candidate)) {
            return false;
        }
        return MediaUtil.objectsEqual(this.generation, candidate.generation);
    }

    @Override
    public final int hashCode() {
        // Candidate hash times 31, plus the generation's hash or 0 when generation is null. Unlike
        // equals, this needs a non-null candidate.
        int hash = this.candidate.hashCode() * 31;
        Integer generation = this.generation;
        return hash + (generation == null ? 0 : generation.hashCode());
    }

    @Override
    public final String toString() {
        return "Candidate(candidate=" + this.candidate + ", generation=" + this.generation + ")";
    }
}
