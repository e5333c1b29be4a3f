/*
 * Value holder for one app item parsed by ServerConfig, carrying package name, label, background
 * and a sequential id.
 */
package com.belnenex.update;

public class AppEntry {
    public String packageName;
    public String label;
    public String background;
    public int id;
    static int idCounter;
    
    public AppEntry() {
        this.id=0;
        // Each new entry takes the current counter value, so entries get ids 0, 1, 2 in creation
        // order.
        this.id=this.id+idCounter;
        ++idCounter;
    }
    
    @Override
	public boolean equals(final Object o) {
        return super.equals(o);
    }
    
    @Override
	public String toString() {
        return new StringBuilder().append(this.id).append(":").append(this.background).append(":").append(this.packageName).append(":").append(this.label).toString();
    }
}
