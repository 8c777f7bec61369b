/* The notification list of the logged-in user: plain DOM, through the service methods notification_*. */
var notification = ( function()
{
    var known, ids, state, views = [];
    reset();

    function reset()
    {
        known = {};
        ids = [];
        state = { count: 0, unreadCount: 0, unreadCritical: false, lastKnownCreated: 0 };
    }

    function t( key )
    {
        return ( window.i18n && window.i18n[key] ) || key;
    }

    // POST /service/<method>; resolves to the JSON answer, rejects with the server's message
    function call( method, data )
    {
        return fetch( notification.serviceUrl + method, { method: 'POST', credentials: 'same-origin', headers: { 'Content-Type': 'application/json' },
                                                          body: data === undefined ? '' : JSON.stringify( data ) } ).then( function( res )
        {
            return res.text().then( function( text )
            {
                if( !res.ok )
                {
                    throw new Error( t( text || String( res.status ) ) );
                }
                return text ? JSON.parse( text ) : null;
            } );
        } );
    }

    function list()
    {
        return ids.map( function( id ) { return known[id]; } );
    }

    function update()
    {
        views.forEach( function( render ) { render(); } );
        return list();
    }

    // Loads the list; the server sends whole only the notifications the client does not know in this version.
    function load( silent, full )
    {
        var createdMap = {};
        Object.keys( full ? {} : known ).forEach( function( id ) { createdMap[id] = known[id].created; } );
        return call( 'notification_getnotifications', { createdMap: createdMap, targetSize: notification.targetSize, silentRequest: silent !== false } ).then( function( res )
        {
            if( !res )
            {
                return list();
            }
            var next = {};
            ( res.changed || [] ).forEach( function( n ) { known[n.id] = n; } );
            ids = res.ids.filter( function( id ) { return next[id] = known[id]; } );
            known = next;
            state = { count: res.count, unreadCount: res.unreadCount, lastKnownCreated: res.lastKnownCreated,
                      unreadCritical: list().some( function( n ) { return n.unread && n.critical; } ) };
            var unreadShown = list().filter( function( n ) { return n.unread; } ).length;
            if( !full && ids.length === res.count && unreadShown !== res.unreadCount )
            {
                return load( true, true ); // read states changed elsewhere: fetch all again
            }
            return update();
        } );
    }

    // Asks for the counts only and loads the list if something changed.
    function refresh()
    {
        return call( 'notification_getunreadcount', { lastKnownCreated: state.lastKnownCreated } ).then( function( res )
        {
            if( !res )
            {
                reset(); // logged out
                return update();
            }
            var changed = res.count !== state.count || res.unreadCount !== state.unreadCount || res.lastKnownCreated !== state.lastKnownCreated
                          || Math.min( res.count, notification.targetSize ) !== ids.length;
            return changed ? load( true ) : list();
        } );
    }

    function markAsRead( id )
    {
        return call( 'notification_markasread', { notificationToMarkAsRead: id } ).then( function()
        {
            if( known[id] )
            {
                known[id].unread = false;
            }
            return load( true );
        } );
    }

    function deleteNotification( id )
    {
        return call( 'notification_deletenotification', { notificationToDelete: id } ).then( function() { return load( true ); } );
    }

    // deletes all but the permanent ones, up to the newest the client knows
    function deleteAll()
    {
        return call( 'notification_deleteallnotifications', { lastKnownCreated: state.lastKnownCreated } ).then( function() { return load( true ); } );
    }

    function el( tag, parent, cls, text )
    {
        var e = parent.appendChild( document.createElement( tag ) );
        e.className = cls || '';
        if( text != null )
        {
            e.textContent = text;
        }
        return e;
    }

    function button( parent, key, action )
    {
        var b = el( 'button', parent, 'notification-button', t( key ) );
        b.type = 'button';
        b.onclick = action;
    }

    // Renders the list UI into element, refreshes every intervalMs (default 30 s); returns { refresh, stop }.
    function mount( element, intervalMs )
    {
        element.innerHTML = '';
        var root = el( 'div', element, 'notification-panel' );
        var head = el( 'div', root, 'notification-header' );
        el( 'span', head, 'notification-headline', t( 'notification.list.title' ) );
        var badge = el( 'span', head );
        var error = el( 'div', root, 'notification-error' );
        var items = el( 'ul', root, 'notification-list' );
        function run( promise )
        {
            promise.then( function() { error.textContent = ''; }, function( e ) { error.textContent = e.message; } );
            return promise;
        }
        button( head, 'notification.list.refresh', function() { run( load( true ) ); } );
        button( head, 'notification.list.deleteall', function()
        {
            if( window.confirm( t( 'notification.list.deleteall.confirm' ) ) )
            {
                run( deleteAll() );
            }
        } );

        function render()
        {
            badge.textContent = state.unreadCount;
            badge.title = t( 'notification.list.unread' );
            badge.className = 'notification-badge' + ( state.unreadCount ? '' : ' empty' ) + ( state.unreadCritical ? ' critical' : '' );
            items.innerHTML = '';
            if( !ids.length )
            {
                el( 'li', items, 'notification-empty', t( 'notification.list.empty' ) );
            }
            list().forEach( function( n )
            {
                var li = el( 'li', items, 'notification-item' + ( n.unread ? ' unread' : '' ) + ( n.critical ? ' critical' : '' ) + ( n.permanent ? ' permanent' : '' ) );
                var mark = n.critical ? 'critical' : n.unread ? 'unread' : n.permanent ? 'permanent' : '';
                el( 'span', li, 'notification-marker notification-' + mark ).title = mark && t( 'notification.list.' + mark );
                var title = el( n.targetUrl ? 'a' : 'span', li, 'notification-title', n.title );
                if( n.targetUrl )
                {
                    title.href = n.targetUrl;
                    title.onclick = function() { markAsRead( n.id ); };
                }
                el( 'span', li, 'notification-time', n.created ? new Date( n.created ).toLocaleString() : '' );
                el( 'div', li, 'notification-message', n.message );
                var actions = el( 'div', li, 'notification-actions' );
                if( n.unread )
                {
                    button( actions, 'notification.list.markasread', function() { run( markAsRead( n.id ) ); } );
                }
                button( actions, 'notification.list.delete', function() { run( deleteNotification( n.id ) ); } );
            } );
        }
        views.push( render );
        render();
        run( load( true ) );
        var timer = setInterval( function() { run( refresh() ); }, intervalMs || 30000 );
        return {
            refresh: function() { return run( load( true ) ); },
            stop: function()
            {
                clearInterval( timer );
                views = views.filter( function( r ) { return r !== render; } );
            }
        };
    }

    return { serviceUrl: '/service/', targetSize: 50, t: t, call: call, list: list, load: load, refresh: refresh,
             markAsRead: markAsRead, deleteNotification: deleteNotification, deleteAll: deleteAll, mount: mount };
} )();
