/*
 * A stand-in for macOS, not macOS itself: one Linux shared library that serves as Security,
 * CoreFoundation, ServiceManagement and the Objective-C runtime, with the members that the
 * library calls. All state lives under $MACOS_STANDIN (default /tmp/macos-standin):
 *   LaunchDaemons/<plist>   the app bundle's daemon plists (present means found)
 *   launchd/<plist>         a registration: "awaiting approval" or "approved"
 *   authorizations/<hex>    the rights that an external form holds, one a line
 */
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <sys/stat.h>
#include <unistd.h>

#define CF_STRING_ENCODING_UTF8 0x08000100
#define ERR_AUTHORIZATION_INVALID_REF (-60002)
#define ERR_AUTHORIZATION_DENIED (-60005)
#define ERR_AUTHORIZATION_INTERACTION_NOT_ALLOWED (-60007)
#define FLAG_INTERACTION_ALLOWED 1
#define FLAG_EXTEND_RIGHTS 2
#define EXTERNAL_FORM_LENGTH 32
#define AWAITING "awaiting approval"
#define APPROVED "approved"

/* ---- files ---- */

static void state_path(char *out, size_t size, const char *folder, const char *name) {
    const char *root = getenv("MACOS_STANDIN");
    snprintf(out, size, "%s/%s/%s", root && *root ? root : "/tmp/macos-standin", folder, name);
}

static void make_folder(const char *folder) {
    char path[4096];
    state_path(path, sizeof path, folder, "");
    for (char *slash = strchr(path + 1, '/'); slash; slash = strchr(slash + 1, '/')) {
        *slash = '\0';
        mkdir(path, 0755);
        *slash = '/';
    }
}

static FILE *create_file(const char *folder, const char *name) {
    char path[4096];
    make_folder(folder);
    state_path(path, sizeof path, folder, name);
    return fopen(path, "w");
}

static int write_file(const char *folder, const char *name, const char *text) {
    FILE *file = create_file(folder, name);
    if (!file) return -1;
    fputs(text, file);
    return fclose(file);
}

/* Reads the first line of a file into text; returns 0, or -1 when there is no such file. */
static int read_line(const char *folder, const char *name, char *text, size_t size) {
    char path[4096];
    state_path(path, sizeof path, folder, name);
    FILE *file = fopen(path, "r");
    if (!file) return -1;
    if (!fgets(text, (int)size, file)) text[0] = '\0';
    text[strcspn(text, "\n")] = '\0';
    fclose(file);
    return 0;
}

/* ---- objects: CoreFoundation strings, errors, SMAppService and its instances ---- */

enum kind { STRING, ERROR, SERVICE_CLASS, SERVICE };

struct object {
    enum kind kind;
    char *text;                  /* a string's bytes, an error's description, a service's plist */
    struct object *description;  /* an error's localizedDescription */
};

static struct object service_class = {SERVICE_CLASS, "SMAppService", NULL};

static struct object *new_object(enum kind kind, const char *text) {
    struct object *object = calloc(1, sizeof *object);
    object->kind = kind;
    object->text = strdup(text);
    return object;
}

void *CFStringCreateWithCString(void *allocator, const char *text, uint32_t encoding) {
    (void)allocator;
    if (!text || encoding != CF_STRING_ENCODING_UTF8) return NULL;
    return new_object(STRING, text);
}

void CFRelease(void *pointer) {
    struct object *object = pointer;
    if (object->description) CFRelease(object->description);
    free(object->text);
    free(object);
}

/* ---- Objective-C runtime ---- */

struct selector {
    struct selector *next;
    char name[];
};

static struct selector *selectors;

void *objc_getClass(const char *name) {
    return strcmp(name, service_class.text) == 0 ? &service_class : NULL;
}

void *sel_registerName(const char *name) {
    for (struct selector *selector = selectors; selector; selector = selector->next) {
        if (strcmp(selector->name, name) == 0) return selector->name;
    }
    struct selector *selector = malloc(sizeof *selector + strlen(name) + 1);
    strcpy(selector->name, name);
    selector->next = selectors;
    selectors = selector;
    return selector->name;
}

/* ---- SMAppService ---- */

enum status { NOT_REGISTERED = 0, ENABLED = 1, REQUIRES_APPROVAL = 2, NOT_FOUND = 3 };

static long service_status(const char *plist) {
    char path[4096], record[64];
    state_path(path, sizeof path, "LaunchDaemons", plist);
    if (access(path, F_OK) != 0) return NOT_FOUND;
    if (read_line("launchd", plist, record, sizeof record) != 0) return NOT_REGISTERED;
    return strcmp(record, APPROVED) == 0 ? ENABLED : REQUIRES_APPROVAL;
}

/* Sets *error to a new error object with the given description, and answers NO. */
static void *fail(struct object **error, const char *description) {
    if (error) {
        *error = new_object(ERROR, description);
        (*error)->description = new_object(STRING, description);
    }
    return NULL;
}

static void *register_service(const char *plist, struct object **error) {
    long status = service_status(plist);
    if (status == NOT_FOUND) return fail(error, "No such file or directory");
    if (status == ENABLED) return (void *)1;
    if (status == NOT_REGISTERED) write_file("launchd", plist, AWAITING "\n");
    return fail(error, "Operation not permitted");
}

static void *unregister_service(const char *plist, struct object **error) {
    char path[4096];
    state_path(path, sizeof path, "launchd", plist);
    if (unlink(path) != 0) return fail(error, "Service is not registered");
    return (void *)1;
}

/* Stands for the user opening Login Items and approving every daemon that awaits approval. */
static void open_login_items(void) {
    char folder[4096], record[64];
    int approved = 0;
    state_path(folder, sizeof folder, "launchd", "");
    DIR *directory = opendir(folder);
    for (struct dirent *entry; directory && (entry = readdir(directory));) {
        if (entry->d_name[0] == '.' || read_line("launchd", entry->d_name, record, sizeof record) != 0) continue;
        if (strcmp(record, AWAITING) == 0 && write_file("launchd", entry->d_name, APPROVED "\n") == 0) approved++;
    }
    if (directory) closedir(directory);
    fprintf(stderr, "macOS stand-in: System Settings > Login Items opened; the user approved %d daemon(s)\n", approved);
}

void *objc_msgSend(void *self, const char *op, void *arg) {
    struct object *receiver = self;
    if (receiver->kind == SERVICE_CLASS && strcmp(op, "daemonServiceWithPlistName:") == 0) {
        return new_object(SERVICE, ((struct object *)arg)->text);
    }
    if (receiver->kind == SERVICE_CLASS && strcmp(op, "openSystemSettingsLoginItems") == 0) {
        open_login_items();
        return NULL;
    }
    if (receiver->kind == SERVICE && strcmp(op, "status") == 0) {
        return (void *)service_status(receiver->text);
    }
    if (receiver->kind == SERVICE && strcmp(op, "registerAndReturnError:") == 0) {
        return register_service(receiver->text, arg);
    }
    if (receiver->kind == SERVICE && strcmp(op, "unregisterAndReturnError:") == 0) {
        return unregister_service(receiver->text, arg);
    }
    if (receiver->kind == STRING && strcmp(op, "UTF8String") == 0) return receiver->text;
    if (receiver->kind == ERROR && strcmp(op, "localizedDescription") == 0) return receiver->description;
    fprintf(stderr, "macOS stand-in: unrecognized selector %s sent to %p\n", op, self);
    abort();
}

/* ---- Authorization Services ---- */

struct authorization_item {
    const char *name;
    size_t value_length;
    void *value;
    uint32_t flags;
};

struct authorization_item_set {
    uint32_t count;
    struct authorization_item *items;
};

struct authorization {
    size_t count;
    char **rights;
};

static int holds(const struct authorization *authorization, const char *right) {
    for (size_t index = 0; index < authorization->count; index++) {
        if (strcmp(authorization->rights[index], right) == 0) return 1;
    }
    return 0;
}

static void grant(struct authorization *authorization, const char *right) {
    authorization->rights = realloc(authorization->rights, (authorization->count + 1) * sizeof(char *));
    authorization->rights[authorization->count++] = strdup(right);
}

static void form_name(const unsigned char *form, char *name) {
    for (int index = 0; index < EXTERNAL_FORM_LENGTH; index++) sprintf(name + 2 * index, "%02x", form[index]);
}

int AuthorizationCreate(const void *rights, const void *environment, uint32_t flags, void **authorization) {
    (void)rights, (void)environment, (void)flags;
    *authorization = calloc(1, sizeof(struct authorization));
    return 0;
}

int AuthorizationCopyRights(void *reference, const struct authorization_item_set *rights,
                            const void *environment, uint32_t flags, void **authorized_rights) {
    (void)environment, (void)authorized_rights;
    struct authorization *authorization = reference;
    for (uint32_t index = 0; index < rights->count; index++) {
        const char *right = rights->items[index].name;
        if (holds(authorization, right)) continue;
        if (!(flags & FLAG_EXTEND_RIGHTS)) return ERR_AUTHORIZATION_DENIED;
        if (!(flags & FLAG_INTERACTION_ALLOWED)) return ERR_AUTHORIZATION_INTERACTION_NOT_ALLOWED;
        grant(authorization, right); /* the stand-in's user is an administrator who approves */
    }
    return 0;
}

int AuthorizationMakeExternalForm(void *reference, unsigned char *form) {
    struct authorization *authorization = reference;
    char name[2 * EXTERNAL_FORM_LENGTH + 1];
    if (getrandom(form, EXTERNAL_FORM_LENGTH, 0) != EXTERNAL_FORM_LENGTH) return ERR_AUTHORIZATION_INVALID_REF;
    form_name(form, name);
    FILE *file = create_file("authorizations", name);
    if (!file) return ERR_AUTHORIZATION_INVALID_REF;
    for (size_t index = 0; index < authorization->count; index++) fprintf(file, "%s\n", authorization->rights[index]);
    fclose(file);
    return 0;
}

int AuthorizationCreateFromExternalForm(const unsigned char *form, void **reference) {
    char name[2 * EXTERNAL_FORM_LENGTH + 1], path[4096], right[512];
    form_name(form, name);
    state_path(path, sizeof path, "authorizations", name);
    FILE *file = fopen(path, "r");
    if (!file) return ERR_AUTHORIZATION_INVALID_REF;
    struct authorization *authorization = calloc(1, sizeof *authorization);
    while (fgets(right, sizeof right, file)) {
        right[strcspn(right, "\n")] = '\0';
        grant(authorization, right);
    }
    fclose(file);
    *reference = authorization;
    return 0;
}

int AuthorizationFree(void *reference, uint32_t flags) {
    (void)flags;
    struct authorization *authorization = reference;
    for (size_t index = 0; index < authorization->count; index++) free(authorization->rights[index]);
    free(authorization->rights);
    free(authorization);
    return 0;
}
