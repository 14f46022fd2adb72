/*
 * Once the application reports ready, prints the local server URL built from server.port on a
 * separate thread after a half-second pause.
 */
package net.norvedor.cpress;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class EventListener implements ApplicationListener<ApplicationReadyEvent> {

    @Value("${spring.profiles.active:NA}")
    private String activeProfile;

    @Value("${app.themes.path}")
    private String themesPath;

    @Value("${server.port}")
    private int port;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {

        new Thread( () -> {
            try {
                // The pause runs off the event thread so startup is not held up. An interrupt only
                // prints its trace, and the URL is still printed.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            System.out.println();
            System.out.println("CPress Server http://localhost:"+port+" started");
            System.out.println();
        }).start();

    }

}
