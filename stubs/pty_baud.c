/*
 * Stand-in for a real serial port's speed setting, loaded with LD_PRELOAD into the program's JVM:
 * ComRXTX opens at 28800 baud, which glibc's cfsetispeed/cfsetospeed refuse, and a pseudo-terminal
 * has no speed, so 28800 is taken as B38400 there.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <termios.h>

static speed_t traduz(speed_t speed) {
	return speed == 28800 ? B38400 : speed;
}

int cfsetispeed(struct termios *t, speed_t speed) {
	int (*real)(struct termios *, speed_t) = dlsym(RTLD_NEXT, "cfsetispeed");
	return real(t, traduz(speed));
}

int cfsetospeed(struct termios *t, speed_t speed) {
	int (*real)(struct termios *, speed_t) = dlsym(RTLD_NEXT, "cfsetospeed");
	return real(t, traduz(speed));
}
