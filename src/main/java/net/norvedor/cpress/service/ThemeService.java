/*
 * Lists local themes as the subdirectories of the content service's themes path that contain a
 * screenshot.png. Each theme takes its name from the directory, and its title is that name in
 * upper case.
 */
package net.norvedor.cpress.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import net.norvedor.cpress.dto.Theme;
import net.norvedor.cpress.template.ContentService;

import org.springframework.stereotype.Service;

@Service
public class ThemeService {

    @Resource
    ContentService contentService;

    public List<Theme> findLocalThemeList() {
        List<Theme> list = new ArrayList<>();
        File file = new File(contentService.getThemesPath());
        File[] files = file.listFiles();
        // listFiles returns null when the path is missing or not a directory, so the result is
        // then an empty list.
        if(files != null){
            for (File item : files) {
                if(item.isDirectory()){
                    File screenshot = new File(item.getAbsolutePath()+"/screenshot.png");
                    if(screenshot.exists()){
                        list.add(Theme.builder().name(item.getName()).title(item.getName().toUpperCase()).build());
                    }
                }
            }
        }
        return list;
    }

}
