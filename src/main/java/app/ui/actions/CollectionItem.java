/*
 * Immutable value holding a collection's id, name and count, with field-by-field equality, a
 * matching hash and a labelled string form.
 */
package app.ui.actions;

import java.util.Objects;

public final class CollectionItem {
  public final String id;
  public final String name;
  public final int count;

  public CollectionItem(String id, String name, int count) {
    this.id = id;
    this.name = name;
    this.count = count;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof CollectionItem) {
      CollectionItem other = (CollectionItem) o;
      // Objects.equals lets a null id or name match another null.
      if (count == other.count && Objects.equals(id, other.id) && Objects.equals(name, other.name)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // The hash is ((count * 31) + hash(id)) * 31 + hash(name). For count 2 with null id and name,
    // Objects.hashCode gives 0, so the result is 1922.
    int result = count * 31;
    result = (Objects.hashCode(id) + result) * 31;
    return Objects.hashCode(name) + result;
  }

  // Record-style form: ClassName[a=..., b=..., c=...]
  @Override
  public final String toString() {
    Object[] values = new Object[] {id, name, count};
    String[] names;
    if ("a;b;c".length() == 0) {
      names = new String[0];
    } else {
      // Labels a, b and c pair with the values by index, giving for example CollectionItem[a=7,
      // b=Work, c=3].
      names = "a;b;c".split(";");
    }
    StringBuilder builder = new StringBuilder();
    builder.append(CollectionItem.class.getSimpleName());
    builder.append("[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]);
      builder.append("=");
      builder.append(values[i]);
      if (i != names.length - 1) {
        builder.append(", ");
      }
    }
    return builder.append("]").toString();
  }
}
