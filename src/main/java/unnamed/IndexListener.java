package unnamed;

/** Told which entry of a list or grid was picked. */
interface IndexListener {

  void onSelect(int index);
}
