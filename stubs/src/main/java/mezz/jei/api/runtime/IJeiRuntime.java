// Stand-in for JEI's IJeiRuntime: the running JEI, handed to plug-ins (the ingredient manager only).
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IIngredientManager getIngredientManager();
}
