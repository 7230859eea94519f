package com.alpha.legkogotovit.images.loader;

public class ImagesPathBuilder {

    /**
     * Get uri path to image
     * @param url image url or stored path
     * @param fromSaved is the image stored or not
     * @param pid is id of recipe or dish
     * @param rootDir where the storage is
     * @param isLarge large image if true, small if false
     * @param isRecipe is this a recipe or not
     * @return path to image, or an empty string on error
     */
    public static String getImgPath(String url, boolean fromSaved, int pid,
                                    String rootDir, boolean isLarge, boolean isRecipe){
        try {
            String pholder = isLarge ? "/391_0/":"/60_60/";
            if(fromSaved) {
                String prefix = getPrefix(url);
                String[] path;
                int imageNamePos;

                path = url.split("/");

                imageNamePos = path.length - 1 < 0 ? 0 : path.length - 1;
                String imgName = path.length > 0 ? path[imageNamePos]
                                 : url;

                String storage = !isRecipe ? "/i/dishes/" : "/i/recipes/";

                if (Character.isDigit(imgName.charAt(0)) && !imgName.endsWith(".jpg"))
                    url = "drawable://" + imgName;
                else
                    url = prefix + rootDir + storage + pid + pholder + imgName;
            }
        }catch (Exception e){e.printStackTrace(); url = "";}
        return url;
    }

    /**
     * Returns "" when the URL has neither scheme, and also for null, since the exception is
     * caught.
     */
    public static String getPrefix(String url){
        String prefix = "";
        try {
            if(url.startsWith("drawable:"))
                prefix = "drawable://";
            else
            if(url.startsWith("file:"))
                prefix = "file://";
        }catch (Exception e){e.printStackTrace();}
        return prefix;
    }
}
